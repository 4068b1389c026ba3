package com.gcp.hiveprotocol.iapv4

/** The IAP v4 signature request. */
class Signature : IapV4<Signature>()
