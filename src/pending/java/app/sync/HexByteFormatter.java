package app.sync;

import kj.c0_2;

import kotlin.jvm.functions.Function1;

import qm.l0_2;
import qm.u_2;

public final class HexByteFormatter implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    // Two-digit, zero-padded hexadecimal form of an unsigned byte.
    public final CharSequence formatHexByte(byte b) {
        return u_2.C0(l0_2.a(b, 16), 2, '0');
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        // Unboxed through c0_2.l() to a byte first. For example, 10 formats as "0a".
        return formatHexByte(((c0_2) obj).l());
    }
}
