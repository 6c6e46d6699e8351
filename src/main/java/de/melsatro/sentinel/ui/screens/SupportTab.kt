/*
 * Names the three support tabs: create, replies and diagnostics.
 */
package de.melsatro.sentinel.ui.screens

enum class SupportTab { CREATE, REPLIES, DIAGNOSTICS }
