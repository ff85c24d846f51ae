/*
 * Parses text with g_2.l.c into a g_2 node, then loadFromNode derives a second node with g_2.d,
 * builds an l_2 from that node's f() with the parser and strict flag, and calls q on the result.
 */
package app.asset;

import kj.m0_2;

import app.asset.l_2;

import net.renvanix.g_2;

import zi.e_2;
import zi.f_2;

public abstract class ConfigLoader {

    public static final ui.f_2 loadFromString(String content,
                                              e_2 parser,
                                              boolean strict) {

        return loadFromNode(
                g_2.l.c(
                        content
                ),
                parser,
                strict
        );
    }

    /**
     * Bit 2 replaces parser with f_2.a() and bit 4 forces strict to true; bit 1 is never checked,
     * so content is always passed on as given.
     */
    public static ui.f_2 loadFromString(String content, e_2 parser, boolean strict, int flags, Object unused) {
        return loadFromString(
                content,
                (flags & 2) != 0 ? f_2.a() : parser,
                (flags & 4) != 0 ? true : strict
        );
    }

    public static final ui.f_2 loadFromNode(g_2 input,
                                            e_2 parser,
                                            boolean strict) {

        final g_2 node = g_2.d(
                input,
                false,
                null,
                null,
                null,
                "",
                null,
                null,
                0,
                207,
                null
        );

        // q receives h() of the original input, not of the node derived above; only f() comes from
        // that derived node.
        return new l_2(
                node.f(),
                m0_2.a,
                parser,
                strict
        ).q(input.h());
    }

}
