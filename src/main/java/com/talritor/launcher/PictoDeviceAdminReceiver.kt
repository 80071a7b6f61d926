/*
 * Subclasses DeviceAdminReceiver without overrides, keeping the platform's default callbacks.
 */
package com.talritor.launcher

import android.app.admin.DeviceAdminReceiver

class PictoDeviceAdminReceiver : DeviceAdminReceiver()
