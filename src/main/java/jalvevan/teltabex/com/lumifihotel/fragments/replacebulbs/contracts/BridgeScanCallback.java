/*
 * Callbacks through which bridge scanning reports to a screen: the bridge list with a token flag,
 * messages, final bridges and redraw requests.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.contracts;

import jalvevan.teltabex.com.lumifihotel.fragments.replacebulbs.models.BridgeInfo;

import java.util.ArrayList;

public interface BridgeScanCallback {
    void showBridgeList(ArrayList<BridgeInfo> bridges, boolean expiredTokens);
    void showMessage(String msg, boolean finish);
    void showBridges(ArrayList<BridgeInfo> bridges);
    void refresh();

}
