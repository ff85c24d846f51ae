package app.youtube;

import kotlin.jvm.functions.Function2;

/**
 * Cached composable lambdas for the YouTube screen; each slot holds one shared instance.
 */
public final class YoutubeScreenComposables {

    /**
     * Single shared holder. Every caller gets the same six slot objects through the getters.
     */
    public static final YoutubeScreenComposables INSTANCE = new YoutubeScreenComposables();

    /**
     * Each tag equals the key that its content class passes to ComposerKt.traceEventStart. For example, -1705507702
     * appears in both places, so changing one side means changing the other.
     */
    private static Function2 firstSlot = androidx.compose.runtime.internal.ComposableLambdaKt.composableLambdaInstance(
        -1705507702, /* tag */
        false, /* tracked */
        FirstSlotContent.INSTANCE
    );

    private static Function2 secondSlot = androidx.compose.runtime.internal.ComposableLambdaKt.composableLambdaInstance(
        107235477, /* tag */
        false, /* tracked */
        SecondSlotContent.INSTANCE
    );

    private static Function2 thirdSlot = androidx.compose.runtime.internal.ComposableLambdaKt.composableLambdaInstance(
        -1124057066, /* tag */
        false, /* tracked */
        ThirdSlotContent.INSTANCE
    );

    private static Function2 fourthSlot = androidx.compose.runtime.internal.ComposableLambdaKt.composableLambdaInstance(
        1939617687, /* tag */
        false, /* tracked */
        FourthSlotContent.INSTANCE
    );

    private static Function2 fifthSlot = androidx.compose.runtime.internal.ComposableLambdaKt.composableLambdaInstance(
        708325144, /* tag */
        false, /* tracked */
        FifthSlotContent.INSTANCE
    );

    private static Function2 sixthSlot = androidx.compose.runtime.internal.ComposableLambdaKt.composableLambdaInstance(
        -522967399, /* tag */
        false, /* tracked */
        SixthSlotContent.INSTANCE
    );

    public final Function2 getFirstSlot() {
        return firstSlot;
    }

    public final Function2 getSecondSlot() {
        return secondSlot;
    }

    public final Function2 getThirdSlot() {
        return thirdSlot;
    }

    public final Function2 getFourthSlot() {
        return fourthSlot;
    }

    public final Function2 getFifthSlot() {
        return fifthSlot;
    }

    public final Function2 getSixthSlot() {
        return sixthSlot;
    }
}
