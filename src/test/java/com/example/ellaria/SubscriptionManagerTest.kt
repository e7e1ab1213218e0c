package com.example.ellaria

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {
    @Test
    fun theBackendGivesTheAddressOfAKnownEmailAndIsToldTheDevice() {
        val stub = Stub()
        // The server maps known emails to account names from this file.
        stub.file("accounts.properties", "alice@example.com=alice")
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 7")

        // An unknown email gets null, but the server still records the device sent with both
        // requests.
        assertEquals("${stub.url}/sub/alice", SubscriptionManager.fetchSubscriptionUrl(app, "alice@example.com", false))
        assertNull(SubscriptionManager.fetchSubscriptionUrl(app, "bob@example.com", false))
        assertEquals(listOf("Google Pixel 7", "Google Pixel 7"), stub.server.devices)
    }

    @Test
    fun deviceNameRules() {
        // Sets every Build field the rules read, device included, so no case inherits values from
        // the one before.
        fun device(model: String, product: String = "", manufacturer: String = "", email: String? = null): String {
            ShadowBuild.setModel(model)
            ShadowBuild.setProduct(product)
            ShadowBuild.setDevice("")
            ShadowBuild.setManufacturer(manufacturer)
            return DeviceUtils.getReadableDeviceModel(email)
        }
        // Model codes map to marketing names, and a Samsung product code supplies the model even
        // when the model field is generic.
        assertEquals("Infinix Note 30", device("Infinix X6716"))
        assertEquals("Infinix Zero 30", device("Infinix X6711"))
        assertEquals("Samsung Galaxy S24 Ultra", device("Galaxy", product = "e3qxxx_sm-s928b"))
        // A manufacturer is capitalised and put in front of the model unless the model already
        // starts with it. With no manufacturer, the model stands alone.
        assertEquals("Xiaomi M2012", device("M2012", manufacturer = "xiaomi"))
        assertEquals("OnePlus Nord", device("OnePlus Nord", manufacturer = "OnePlus"))
        assertEquals("Pixel", device("Pixel"))
        // This email gives a fixed name whatever the build fields hold.
        assertEquals("Samsung S26 Ultra", device("Pixel", manufacturer = "Google", email = "android-STUDIO"))
    }
}
