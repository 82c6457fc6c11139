package net.mivolix.sdwan

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdwanApiTest {
    @Test
    fun linksBecomeNormalisedNetworksBesideTheBaseSubnets() {
        TestPanel.reset { devices ->
            val links = JSONArray()
                .put(JSONObject().put("src_subnet", "10.100.2.5/24").put("dst_subnet", "192.168.1.77")
                    .put("virt_subnet_src", "LAN").put("virt_subnet_dst", JSONObject.NULL))
                .put(JSONObject().put("src_subnet", "10.1.0.0/7").put("dst_subnet", "10.300.0.0/16")
                    .put("virt_subnet_src", "172.16.33.1/20").put("virt_subnet_dst", "10.200.0.9/24"))
                .put(JSONObject().put("src_subnet", "10.5.5.5/33").put("dst_subnet", "10.6.6/24"))
            devices.getJSONObject("A1B2C3D4E5F6").put("links", links)
        }

        val boot = SdwanApi.bootstrap(" A1B2C3D4E5F6 ")

        assertEquals("https://gateway.example:5000", boot.activeBaseUrl)
        assertEquals(
            listOf("10.200.0.0/24", "10.254.0.0/16", "10.100.2.0/24", "192.168.1.0/24", "172.16.32.0/20"),
            boot.allowedCidrs,
        )
    }
}
