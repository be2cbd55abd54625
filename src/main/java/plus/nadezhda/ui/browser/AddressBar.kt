/*
 * Draws a one-line browser address field as a rounded row holding an icon, the text or a
 * placeholder, and an optional loading dot. The caller owns the text: each edit goes out through
 * onTextChange and shows only once the caller passes it back as text. Focus is the only state kept
 * here, and it decides whether the placeholder shows. Pressing the keyboard's Go key calls
 * onSubmit and then hides the soft keyboard.
 */
package plus.nadezhda.ui.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleSurface2

@Composable
fun AddressBar(
    text: String,
    loading: Boolean,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Поиск или адрес",
) {
    // Set by onFocusChanged on the text field and kept across recompositions, so the placeholder
    // stays hidden while the field has focus, even with empty text.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // This can be null, which is why the Go handler calls hide through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(appleSurface2, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only an https address gets the lock icon. Everything else, plain http and empty text
        // included, gets the search icon.
        Icon(
            imageVector = if (text.startsWith("https")) {
                Icons.Rounded.Lock
            } else {
                Icons.Rounded.Search
            },
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = appleLabel2,
        )
        Spacer(Modifier.width(8.dp))
        // The weight gives this box all the width left after the icon, the spacer and any loading
        // dot, so the field shrinks instead of pushing the dot out of the row.
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn first, so the text field lies over it in the same box. It
            // shows only for empty text with no focus, for example after focus leaves a cleared
            // field.
            if (text.isEmpty() && !focused) {
                Text(
                    text = placeholder,
                    color = appleLabel2,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // singleLine keeps the field within the fixed 40 dp row. onSubmit runs before the
            // keyboard is hidden, so submitting still happens when no keyboard controller exists.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                singleLine = true,
                cursorBrush = SolidColor(appleLabel),
                textStyle = TextStyle(
                    color = appleLabel,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    onSubmit(); keyboard?.hide()
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onFocusChanged { focused = it.isFocused },
            )
        }
        // The spacer is added only together with the dot, so an idle bar has no trailing gap.
        if (loading) {
            Spacer(Modifier.width(8.dp))
            LoadingDot()
        }
    }
}

// Small circle in the primary colour shown while a page is loading.
@Composable
private fun LoadingDot() {
    Box(
        Modifier
            .size(8.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape),
    )
}
