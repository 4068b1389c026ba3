package com.gcp.hiveprotocol.iapv4

/** The IAP v4 market request. */
class Market : IapV4<Market>()
