package com.gcp.hiveprotocol.socialapi

import com.gcp.hiveprotocol.Protocol

/** The social server's request for the device's Play Games use flag. */
class DeviceUsePgs : Protocol<DeviceUsePgs>("social/device_use_pgs")
