/*
 * Exposes bridgeManager's handleBridgeRawBlock as a two-argument function taking a node and a raw
 * block.
 */
package r3.graffiti

import r3.net.tcp.TCPBlock
import r3.net.tcp.TCPNode

internal class GraffitiP2PGetTCPNodeHandler(val bridgeManager: BridgeManager) : Function2<TCPNode, TCPBlock, Unit> by bridgeManager::handleBridgeRawBlock
