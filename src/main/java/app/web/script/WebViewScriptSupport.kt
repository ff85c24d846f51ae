/*
 * Probes a WebView's JavaScript engine for feature support by running self-invoking scripts
 * through evaluateJs, suspending until the WebView's callback delivers the result. Each probe
 * script catches its own errors and returns true or false. The WebView reports that value as a
 * JSON string, which the Kotlin side reads with String?.toBoolean. That call yields true only for
 * "true" (ignoring case), and false for null or any other text.
 */
package app.web.script

import android.webkit.WebView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Suspends until the WebView reports the script's result.
private suspend fun WebView.evaluateJs(script: String): String? =
    suspendCoroutine { continuation ->
        evaluateJavascript(script) { result ->
            continuation.resume(result)
        }
    }

/**
 * Checks only that the CSSFontFaceRule constructor is exposed on window, not that any font
 * actually loads.
 */
suspend fun WebView.supportsFontFace(): Boolean {
    val script = """
          (function() {
              let support = false;
              try {
                  support = typeof window.CSSFontFaceRule !== 'undefined';
              } catch (e) {
                  support = false;
              }
              return support;
          })();
      """.trimIndent()
    val result = evaluateJs(script)
    return result.toBoolean()
}

suspend fun WebView.supportsCssLayers(): Boolean {
    val script = """
             (function() {
                  let support = false;
                  try {
                      let style = document.createElement('style');
                      style.innerHTML = `
                          @layer testLayer {
                              .testClass { color: red; }
                          }
                      `;
                      document.head.appendChild(style);

                      let testElement = document.createElement('div');
                      testElement.className = 'testClass';
                      document.body.appendChild(testElement);

                      support = window.getComputedStyle(testElement).color === 'rgb(255, 0, 0)';
                  } catch (e) {
                      support = false;
                  }
                  return support;
              })();
        """.trimIndent()
    val result = evaluateJs(script)
    return result.toBoolean()
}

/**
 * The test code is compiled by new Function at run time. An engine without ?? throws a SyntaxError
 * there, which the catch turns into false, instead of the whole probe failing to parse.
 */
suspend fun WebView.supportsNullishCoalescing(): Boolean {
    val script = """
            (function() {
                try {
                    new Function('const value = null ?? "default"; return value === "default";')();
                    return true;
                } catch (e) {
                    return false;
                }
            })();
        """.trimIndent()
    val result = evaluateJs(script)
    return result.toBoolean()
}

/**
 * Same run-time compilation pattern as the nullish check. True means the optional-chaining code
 * compiled and ran without throwing.
 */
suspend fun WebView.supportsOptionalChaining(): Boolean {
    val script = """
            (function() {
                try {
                    new Function('const obj = { a: { b: 42 } }; return obj?.a?.b === 42;')();
                    return true;
                } catch (e) {
                    return false;
                }
            })();
        """.trimIndent()
    val result = evaluateJs(script)
    return result.toBoolean()
}
