/*
 * Captures fourteen values so that a later two-argument invoke can call
 * DictionaryViewKt.DictionaryView with all of them, followed by the two call arguments cast to m_2
 * and Integer.
 */
package dictionary;

import androidx.compose.ui.e_2;

import k0.m_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TextFieldLambda implements Function2 {
    public final e_2 modifier;
    public final DictionaryFieldState state;
    public final String text;
    public final String imeNext;
    public final Function0 imeGo;
    public final DictionaryFieldStyle hint;
    public final Function1 searchIcon;
    public final boolean clearIcon;
    public final boolean value;
    public final Function0 onTextChange;
    public final float onClear;
    public final int onSearch;
    public final int onValueChange;
    public final int defaults;

    /**
     * Stores each argument as given, with no checks. The values are matched to DictionaryView by
     * position alone, so the constructor order and the call order must stay aligned; reordering
     * either one silently swaps values between parameters of the same type, such as the three ints
     * or the two booleans.
     */
    public TextFieldLambda(e_2 modifier, DictionaryFieldState state, String text, String imeNext,
                           Function0 imeGo, DictionaryFieldStyle hint, Function1 searchIcon, boolean clearIcon,
                           boolean value, Function0 onTextChange, float onClear, int onSearch,
                           int onValueChange, int defaults) {
        this.modifier = modifier;
        this.state = state;
        this.text = text;
        this.imeNext = imeNext;
        this.imeGo = imeGo;
        this.hint = hint;
        this.searchIcon = searchIcon;
        this.clearIcon = clearIcon;
        this.value = value;
        this.onTextChange = onTextChange;
        this.onClear = onClear;
        this.onSearch = onSearch;
        this.onValueChange = onValueChange;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A second argument that is not an Integer throws ClassCastException here; whatever
        // DictionaryView returns is handed back unchanged.
        return DictionaryViewKt.DictionaryView(modifier, state, text, imeNext, imeGo, hint, searchIcon, clearIcon,
                value, onTextChange, onClear, onSearch, onValueChange, defaults, (m_2) obj, (Integer) obj2);
    }
}
