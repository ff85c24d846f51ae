package app.sync;

import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

public final class HexByteFormatter implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    // Two-digit, zero-padded hexadecimal form of an unsigned byte.
    public final CharSequence formatHexByte(byte b) {
        return StringsKt.padStart(Integer.toString(b & 0xFF, 16), 2, '0');
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        // The kotlin.UByte (printed as its unsigned value) is turned back into a byte first. For example, 10 formats as "0a".
        return formatHexByte((byte) Integer.parseInt(obj.toString()));
    }
}
