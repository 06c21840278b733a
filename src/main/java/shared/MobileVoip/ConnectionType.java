/*
 * Kinds of network connection, each with a fixed integer code from 0 to 7 that matches its
 * declaration order.
 */
package shared.MobileVoip;

public enum ConnectionType {
	connectionTypeUnknown(0),
	connectionTypeWiFi(1),
	connectionTypeCellular(2),
	connectionTypeNoInternet(3),
	connectionTypeCdma(4),
	connectionTypeEthernet(5),
	connectionTypeBlackBerryBis(6),
	connectionTypeBlackBerryMds(7);

     
    private final int code;
 
    ConnectionType(int c) {
        code = c;
    }
 
    public int getCode() {
        return code;
    }
}
