/*
 * Draws one row of a server dropdown inside a lazy list, showing a country's flag and label. The
 * row is highlighted when its code equals the selected server. A tap sends the code to the caller,
 * then closes the dropdown and clears the search text through mutable states that the caller owns
 * and shares with the rest of the dropdown.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes the whole list plus an index, not a single item, so index must be in 0 until items.size,
 * or the lookup throws when the row is composed.
 */
@Composable
internal fun LazyItemScope.ServerDropdownItem(
    items: List<DisplayCountry>,
    index: Int,
    selectedServer: String,
    onServerSelected: (String) -> Unit,
    expanded: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    val country = items[index]
    // Selection is matched on code alone, so if two entries share a code, both rows are drawn as
    // selected.
    val isSelected = country.code == selectedServer

                                            // clip comes before background and clickable, so the
                                            // tint and the click ripple both follow the 6 dp
                                            // rounded corners. padding comes after clickable, so
                                            // the padded area is still part of the tap target.
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clip(RoundedCornerShape(6.dp))
                                                    .background(
                                                        if (isSelected) AccentGreen.copy(alpha = 0.1f) else Color.Transparent
                                                    )
                                                    .clickable {
                                                        // The chosen code is reported first. Only then is
                                                        // the dropdown marked closed and the query reset, so
                                                        // the next time it opens the search field is empty.
                                                        onServerSelected(country.code)
                                                        expanded.value = false
                                                        searchQuery.value = ""
                                                    }
                                                    .padding(horizontal = 10.dp, vertical = 10.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.Start
                                            ) {
                                                Text(text = country.flag, fontSize = 16.sp)
                                                Spacer(modifier = Modifier.width(10.dp))
                                                // A selected label turns AccentGreen and semibold,
                                                // while other labels use TextSecondary at normal
                                                // weight. Labels that wrap keep an 18 sp line
                                                // height.
                                                Text(
                                                    text = country.label,
                                                    color = if (isSelected) AccentGreen else TextSecondary,
                                                    fontSize = 13.sp,
                                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                                    lineHeight = 18.sp
                                                )
                                            }
}
