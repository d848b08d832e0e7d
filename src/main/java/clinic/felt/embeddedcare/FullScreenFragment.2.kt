package clinic.felt.embeddedcare

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.fragment.compose.AndroidFragment

/**
 * Hosts FullScreenFragment at full available height; the experience reaches the fragment only
 * through its creation arguments.
 */
@Composable
fun FullScreenView(
    experience: FullScreenExperience,
    modifier: Modifier = Modifier
) {
    // A new experience gets its own fragment instead of reusing the previous one
    key(experience) {
        // onUpdate does nothing, so a changed experience only takes effect through the key above.
        AndroidFragment<FullScreenFragment>(
            arguments = FullScreenFragment.makeArguments(experience),
            modifier = modifier.fillMaxHeight(),
            onUpdate = {},
        )
    }
}
