package app.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import app.R
import app.theme.brandPrimaryLinearGradient

@Composable
fun showFakeSplash2() {
    // Order matters: the gradient fills the whole screen before wrapContentSize shrinks the layout
    // to the image and centers it; reversing them would confine the gradient to the image bounds.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .background(brush = brandPrimaryLinearGradient())
            .wrapContentSize()
    ) {
        // A null contentDescription marks the image as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.splash_image),
            contentDescription = null
        )
    }
}
