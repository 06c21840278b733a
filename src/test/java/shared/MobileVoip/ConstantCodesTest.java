/*
 * Pins the numeric codes of ConnectionType and the values of three ResourceIds fields. A reordered
 * enum or renumbered resource then fails here. In names, each position is the code that constant
 * must return.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;

import app.resourceids.ResourceIds;

import org.junit.Test;

public class ConstantCodesTest {

    @Test
    public void connectionTypeCodesAndResourceIdsKeepTheirValues() throws Exception {
        String[] names = {"connectionTypeUnknown", "connectionTypeWiFi", "connectionTypeCellular",
                "connectionTypeNoInternet", "connectionTypeCdma", "connectionTypeEthernet",
                "connectionTypeBlackBerryBis", "connectionTypeBlackBerryMds"};
        // Matching the count catches a constant added to the enum but not listed here.
        assertEquals(names.length, ConnectionType.values().length);
        for (int code = 0; code < names.length; code++) {
            // The name is the failure message; for example, connectionTypeCellular at index 2 must
            // return code 2.
            assertEquals(names[code], code, ConnectionType.valueOf(names[code]).getCode());
        }
        // Read reflectively: the compiler would otherwise inline the constants into this test.
        assertEquals(0x7F0901D6, ResourceIds.class.getField("resourceIdA").getInt(null));
        assertEquals(0x7F090385, ResourceIds.class.getField("resourceIdB").getInt(null));
        assertEquals(0x7F09041C, ResourceIds.class.getField("resourceIdC").getInt(null));
    }
}
