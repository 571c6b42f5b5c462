/*
 * Immutable values for one channel row and for a channel group with its count.
 */
package com.dravarix.app.ui.channels

data class ChannelUiModel(
    val id: String,
    val name: String,
    val groupName: String,
    val logoUrl: String,
    val favorite: Boolean,
)

data class ChannelGroupUiModel(
    val name: String,
    val count: Int,
)
