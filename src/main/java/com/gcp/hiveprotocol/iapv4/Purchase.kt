package com.gcp.hiveprotocol.iapv4

/** The IAP v4 purchase request. */
class Purchase : IapV4<Purchase>()
