package com.gcp.hiveprotocol.iapv4

/** The IAP v4 product request. */
class Product : IapV4<Product>()
