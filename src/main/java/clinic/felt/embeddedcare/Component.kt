/*
 * Composable that hosts a ComponentFragment inside Compose. It builds the fragment's arguments
 * from the experience and custom map, and hands the current onDismiss to the fragment through
 * onUpdate.
 */
@file:JvmName("ComponentFragmentKt")

package clinic.felt.embeddedcare

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.compose.AndroidFragment

@Composable
fun Component(
    experience: ComponentExperience,
    modifier: Modifier = Modifier,
    custom: Map<String, String> = emptyMap(),
    onDismiss: (() -> Unit)? = null,
) {
    // Keying on experience gives a changed experience a new fragment with fresh arguments. The
    // lambda below is remembered per onDismiss, so it is replaced only when the callback changes.
    key(experience) {
        val args = ComponentFragment.makeArguments(experience, custom)
        AndroidFragment<ComponentFragment>(
            modifier = modifier,
            onUpdate = remember(onDismiss) { { it.onDismiss = onDismiss } },
            arguments = args,
        )
    }
}
