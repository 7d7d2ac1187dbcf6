/*
 * Holds a scan's findings and its unreadable-item counts, both keyed by tool.
 */
package com.brivarel.xxphotos.optimize

data class Scan(
    val findings: Map<OptimizeTool, List<Finding>>,
    val unreadable: Map<OptimizeTool, Int>
)
