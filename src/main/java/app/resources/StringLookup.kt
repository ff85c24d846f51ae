/*
 * Maps a key id from StringKeys to a localized string from the current Android resources, inside a
 * Compose composition. The function reads the configuration and context composition locals. It
 * then walks a when chain, comparing the key with each StringKeys.keyN() through isSameId, and on
 * the first match returns resources.getString for the paired StringResIds entry. A key with no
 * matching branch falls through to an empty string.
 */
package app.resources

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import app.theme.StringResIds

/**
 * Must be composable because LocalConfiguration and LocalContext can only be read during
 * composition; the String is recomputed on each recomposition and not cached here.
 */
@Composable
fun getString(key: Int): String {
    // Reading the configuration makes the text be looked up again when it changes
    LocalConfiguration.current
    // These Resources follow the current locale and configuration, so the same key can yield
    // different text after a language change.
    val resources: Resources = LocalContext.current.resources
    // A when without a subject tests conditions top to bottom and returns on the first true one.
    // Since every keyN() is distinct, at most one branch can match, and branch order does not
    // change the result.
    when {
        // For example, key 0 equals key0(), which is 0, so this branch returns
        // resources.getString(StringResIds.label0). Resources.getString throws
        // Resources.NotFoundException if the resource id does not exist.
        StringKeys.isSameId(key, StringKeys.key0()) -> return resources.getString(StringResIds.label0)
        StringKeys.isSameId(key, StringKeys.key1()) -> return resources.getString(StringResIds.label1)
        StringKeys.isSameId(key, StringKeys.key2()) -> return resources.getString(StringResIds.label2)
        StringKeys.isSameId(key, StringKeys.key3()) -> return resources.getString(StringResIds.label3)
        StringKeys.isSameId(key, StringKeys.key4()) -> return resources.getString(StringResIds.label4)
        StringKeys.isSameId(key, StringKeys.key5()) -> return resources.getString(StringResIds.label5)
        StringKeys.isSameId(key, StringKeys.key6()) -> return resources.getString(StringResIds.label6)
        StringKeys.isSameId(key, StringKeys.key7()) -> return resources.getString(StringResIds.label7)
        StringKeys.isSameId(key, StringKeys.key8()) -> return resources.getString(StringResIds.label8)
        StringKeys.isSameId(key, StringKeys.key9()) -> return resources.getString(StringResIds.label9)
        StringKeys.isSameId(key, StringKeys.key10()) -> return resources.getString(StringResIds.label10)
        StringKeys.isSameId(key, StringKeys.key11()) -> return resources.getString(StringResIds.label11)
        StringKeys.isSameId(key, StringKeys.key12()) -> return resources.getString(StringResIds.label12)
        StringKeys.isSameId(key, StringKeys.key13()) -> return resources.getString(StringResIds.label13)
        StringKeys.isSameId(key, StringKeys.key14()) -> return resources.getString(StringResIds.label14)
        StringKeys.isSameId(key, StringKeys.key15()) -> return resources.getString(StringResIds.label15)
        StringKeys.isSameId(key, StringKeys.key16()) -> return resources.getString(StringResIds.label16)
        StringKeys.isSameId(key, StringKeys.key17()) -> return resources.getString(StringResIds.label17)
        StringKeys.isSameId(key, StringKeys.key18()) -> return resources.getString(StringResIds.label18)
        StringKeys.isSameId(key, StringKeys.key19()) -> return resources.getString(StringResIds.label19)
        StringKeys.isSameId(key, StringKeys.key20()) -> return resources.getString(StringResIds.label20)
        StringKeys.isSameId(key, StringKeys.key21()) -> return resources.getString(StringResIds.label21)
        StringKeys.isSameId(key, StringKeys.key22()) -> return resources.getString(StringResIds.label22)
        StringKeys.isSameId(key, StringKeys.key23()) -> return resources.getString(StringResIds.label23)
        StringKeys.isSameId(key, StringKeys.key24()) -> return resources.getString(StringResIds.label24)
        StringKeys.isSameId(key, StringKeys.key25()) -> return resources.getString(StringResIds.label25)
        StringKeys.isSameId(key, StringKeys.key26()) -> return resources.getString(StringResIds.label26)
        StringKeys.isSameId(key, StringKeys.key27()) -> return resources.getString(StringResIds.label27)
        StringKeys.isSameId(key, StringKeys.key28()) -> return resources.getString(StringResIds.label28)
        StringKeys.isSameId(key, StringKeys.key29()) -> return resources.getString(StringResIds.label29)
        StringKeys.isSameId(key, StringKeys.key30()) -> return resources.getString(StringResIds.label30)
        StringKeys.isSameId(key, StringKeys.key31()) -> return resources.getString(StringResIds.label31)
        StringKeys.isSameId(key, StringKeys.key32()) -> return resources.getString(StringResIds.label32)
        StringKeys.isSameId(key, StringKeys.key33()) -> return resources.getString(StringResIds.label33)
        StringKeys.isSameId(key, StringKeys.key34()) -> return resources.getString(StringResIds.label34)
        StringKeys.isSameId(key, StringKeys.key35()) -> return resources.getString(StringResIds.label35)
        StringKeys.isSameId(key, StringKeys.key36()) -> return resources.getString(StringResIds.label36)
        StringKeys.isSameId(key, StringKeys.key37()) -> return resources.getString(StringResIds.label37)
        StringKeys.isSameId(key, StringKeys.key38()) -> return resources.getString(StringResIds.label38)
        StringKeys.isSameId(key, StringKeys.key39()) -> return resources.getString(StringResIds.label39)
        StringKeys.isSameId(key, StringKeys.key40()) -> return resources.getString(StringResIds.label40)
        StringKeys.isSameId(key, StringKeys.key41()) -> return resources.getString(StringResIds.label41)
        StringKeys.isSameId(key, StringKeys.key42()) -> return resources.getString(StringResIds.label42)
        StringKeys.isSameId(key, StringKeys.key43()) -> return resources.getString(StringResIds.label43)
        StringKeys.isSameId(key, StringKeys.key44()) -> return resources.getString(StringResIds.label44)
        StringKeys.isSameId(key, StringKeys.key45()) -> return resources.getString(StringResIds.label45)
        StringKeys.isSameId(key, StringKeys.key46()) -> return resources.getString(StringResIds.label46)
        StringKeys.isSameId(key, StringKeys.key47()) -> return resources.getString(StringResIds.label47)
        StringKeys.isSameId(key, StringKeys.key48()) -> return resources.getString(StringResIds.label48)
        StringKeys.isSameId(key, StringKeys.key49()) -> return resources.getString(StringResIds.label49)
        StringKeys.isSameId(key, StringKeys.key50()) -> return resources.getString(StringResIds.label50)
        StringKeys.isSameId(key, StringKeys.key51()) -> return resources.getString(StringResIds.label51)
        StringKeys.isSameId(key, StringKeys.key52()) -> return resources.getString(StringResIds.label52)
        // Key 54 is tested before key 53 here, and 57 before 56 below. With distinct ids this only
        // changes how many comparisons run before a match, not which string is returned.
        StringKeys.isSameId(key, StringKeys.key54()) -> return resources.getString(StringResIds.label54)
        StringKeys.isSameId(key, StringKeys.key53()) -> return resources.getString(StringResIds.label53)
        StringKeys.isSameId(key, StringKeys.key55()) -> return resources.getString(StringResIds.label55)
        StringKeys.isSameId(key, StringKeys.key57()) -> return resources.getString(StringResIds.label57)
        StringKeys.isSameId(key, StringKeys.key56()) -> return resources.getString(StringResIds.label56)
        StringKeys.isSameId(key, StringKeys.key58()) -> return resources.getString(StringResIds.label58)
        StringKeys.isSameId(key, StringKeys.key59()) -> return resources.getString(StringResIds.label59)
        StringKeys.isSameId(key, StringKeys.key60()) -> return resources.getString(StringResIds.label60)
        StringKeys.isSameId(key, StringKeys.key61()) -> return resources.getString(StringResIds.label61)
        // Key 62 is the highest id StringKeys hands out, so this branch is reached only after 62
        // failed comparisons.
        StringKeys.isSameId(key, StringKeys.key62()) -> return resources.getString(StringResIds.label62)
    }
    // Reached for any key outside 0 through 62, such as -1 or 63; the caller gets an empty string
    // rather than an exception.
    return ""
}
