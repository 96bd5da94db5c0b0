/*
 * Shows a Compose screen with a text label, an editable text field and a progress ring that loops
 * on its own. onCreate installs xytst as the content, and xytst holds its own text state and an
 * infinite transition that redraws the ring each frame. forwardReverseRadio builds a three-option
 * single-choice list whose selection lives in one remembered string; it is not reached from
 * onCreate.
 */
package eu.dranovo.hackendebug.flashing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class AndroidImageActivity : ComponentActivity() {

    @Composable
    fun forwardReverseRadio() {
        val items = listOf("Calls", "Missed", "Friends")
        // This uses remember, not rememberSaveable, so the choice resets to "Calls" when the
        // activity is recreated, for example on rotation.
        val selectedSorter = remember { mutableStateOf(items[0]) }

        // selectableGroup marks the rows as one group for accessibility services, so the rows are
        // announced as a set of choices.
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            items.forEach { text ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .selectable(
                            selected = (text == selectedSorter.value),
                            onClick = { selectedSorter.value = text },
                            role = Role.RadioButton
                        )
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is handled by the row's selectable modifier
                    RadioButton(
                        selected = (text == selectedSorter.value),
                        onClick = null
                    )
                    Text(
                        text = text,
                        style = MaterialTheme.typography.body1.merge(),
                        modifier = Modifier.padding(start = 16.dp)
                    )
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Everything on screen comes from xytst; the activity keeps no state of its own.
        setContent {
            xytst()
        }
    }

    @Composable
    fun xytst() {
        // The two rows that follow each hold only a 60 dp spacer, which pushes the content below
        // them down by 120 dp in total.
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.background(Color.White) ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                Spacer(Modifier.size(60.dp))
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                Spacer(Modifier.size(60.dp))
            }

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                Text(text = "some text")
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // rememberSaveable keeps the typed text across activity recreation; the field
                // starts with "text".
                val x = rememberSaveable { mutableStateOf("text") }
                // avc is read again on each recomposition. onValueChange writes to x, which
                // triggers the recomposition that passes the new text back to the field.
                var avc = x.value
                TextField(
                    value = avc,
                    onValueChange = { x.value = it }
                )
            }

            // One infinite transition drives both animations below, so they run on the same frame
            // clock.
            val userInfiniteTransition = rememberInfiniteTransition()
            // This animates an Int linearly from 0 toward 3 over 1500 ms and then restarts at 0,
            // the default repeat mode.
            val userN by userInfiniteTransition.animateValue(
                initialValue = 0,
                targetValue = 3,
                typeConverter = Int.Companion.VectorConverter,
                infiniteRepeatable(
                    animation = tween(1500, easing = LinearEasing),
                )
            )

            // The angle sweeps from 0 to 360 every 500 ms and jumps back to 0, so the ring
            // restarts twice per second.
            val angle by userInfiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(500, easing = LinearEasing),
                )
            )
            // Dividing by 360 maps the angle to the 0..1 progress range. For example, 250 ms into
            // a cycle the angle is 180, giving a half-filled ring.
            CircularProgressIndicator(
                progress = angle / 360f
            )
        }
    }
}
