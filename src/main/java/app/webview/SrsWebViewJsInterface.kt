/*
 * Keeps one lazily built SrsWebView across recompositions; block runs on first read.
 */
package app.webview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberSrsWebViewJsInterface(block: () -> SrsWebView) = remember { lazy { block() } }
