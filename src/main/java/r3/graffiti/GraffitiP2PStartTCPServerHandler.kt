/*
 * Passes each node and raw block straight to bridgeManager's handleBridgeRawBlock through function
 * delegation.
 */
package r3.graffiti

import r3.net.tcp.TCPBlock
import r3.net.tcp.TCPNode

internal class GraffitiP2PStartTCPServerHandler(val bridgeManager: BridgeManager) : Function2<TCPNode, TCPBlock, Unit> by bridgeManager::handleBridgeRawBlock
