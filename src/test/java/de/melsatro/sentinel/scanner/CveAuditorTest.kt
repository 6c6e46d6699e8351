package de.melsatro.sentinel.scanner

import org.junit.Assert.assertEquals
import org.junit.Test

class CveAuditorTest {
    private fun classify(hostname: String, ports: List<Int> = emptyList(), gateway: Boolean = false) =
        NetworkScanner.DiscoveredNode("192.0.2.7", hostname, "", gateway).apply {
            openPorts.addAll(ports)
            CveAuditor.classifyAndEnrich(this, null)
        }

    @Test
    fun classifiesByGatewayPortsAndNameAndNamesOtherSpeakersGenerically() {
        assertEquals("router", classify("", gateway = true).type)
        assertEquals("smart_home", classify("", listOf(6668)).type)
        assertEquals("Amazon Echo (Smart Speaker)", classify("echo-kitchen").name)
        val homepod = classify("homepod")
        assertEquals("smart_speaker", homepod.type)
        assertEquals("Smart Speaker / Sprachassistent", homepod.name)
    }
}
