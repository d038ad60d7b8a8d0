/*
 * Renders a currency converter card as a stateless Compose layout. Every value arrives as a
 * parameter, and each edit, selection or swap is only reported through a callback, so the caller
 * owns the state and must pass the new values back for the screen to change. Three flags shape the
 * layout: isSmall shrinks padding, gaps and fonts; isNarrow stacks the header; and isStacked or
 * isNarrow puts the two selectors in a column with the swap control between them. The suffix
 * symbol, selectors, swap control and result line come from currencySymbol, CurrencySelector,
 * CurrencySwapAction and CurrencyConversionResult.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.ErmColors

// Shows the converter's content: the amount field, the result line and the
// currency selectors with their swap control, laid out by the current flags.
@Composable
internal fun CurrencyConverterContent(
    isStacked: Boolean,
    isSmall: Boolean,
    isNarrow: Boolean,
    amountText: String,
    amountValid: Boolean,
    colors: ErmColors,
    onAmountChange: (String) -> Unit,
    resultText: String?,
    fromCode: String,
    toCode: String,
    currencies: List<String>,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onSwap: () -> Unit
) {
    // Spacing depends on the flags. For example, isStacked true and isSmall false gives 10dp
    // horizontal padding, 12dp vertical padding and 10dp between children, while both flags false
    // gives 13dp, 12dp and 10dp.
    Column(
        modifier = Modifier.padding(
            horizontal = if (isStacked || isSmall) 10.dp else 13.dp,
            vertical = if (isSmall) 9.dp else 12.dp
        ),
        verticalArrangement = Arrangement.spacedBy(if (isSmall) 7.dp else 10.dp)
    ) {
        // On narrow widths the title and the pair badge get their own lines, so the title may wrap
        // to two lines before it is ellipsized.
        if (isNarrow) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    text = "Конвертер",
                    color = colors.ink,
                    fontSize = if (isSmall) 11.sp else 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The pill badge uses the accent colour at 10% alpha; RoundedCornerShape(50)
                // rounds the corners by 50 percent of the size.
                Text(
                    text = "$fromCode  →  $toCode",
                    color = colors.accentForeground,
                    fontSize = if (isSmall) 9.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier
                        .background(colors.accent.copy(alpha = 0.10f), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        } else {
            // In the row header the title takes weight(1f), so the badge keeps its natural width
            // and a long title is cut with an ellipsis instead.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Конвертер",
                    color = colors.ink,
                    fontSize = if (isSmall) 11.sp else 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "$fromCode  →  $toCode",
                    color = colors.accentForeground,
                    fontSize = if (isSmall) 9.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier
                        .background(colors.accent.copy(alpha = 0.10f), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
        // The field shows only amountText, so typed text appears only once the caller feeds it
        // back through onAmountChange. The Decimal keyboard is just a hint, and the caller's
        // amountValid decides validity.
        OutlinedTextField(
            value = amountText,
            onValueChange = onAmountChange,
            label = { Text("Сумма для конвертации") },
            suffix = { Text(currencySymbol(fromCode)) },
            isError = amountText.isNotBlank() && !amountValid,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(15.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                focusedBorderColor = colors.accentForeground,
                unfocusedBorderColor = colors.lineHi,
                focusedLabelColor = colors.accentForeground,
                unfocusedLabelColor = colors.inkSoft,
                cursorColor = colors.accentForeground,
                errorBorderColor = colors.red,
                focusedSuffixColor = colors.inkSoft,
                unfocusedSuffixColor = colors.inkSoft
            ),
        )
        // isNarrow also forces the vertical selector layout even when isStacked is false. Here the
        // swap control is centred between the selectors and gets true as its second argument; the
        // row layout passes false.
        if (isStacked || isNarrow) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(if (isSmall) 4.dp else 6.dp)
            ) {
                CurrencySelector("Из валюты", fromCode, currencies, onFromChange, isSmall, Modifier.fillMaxWidth())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    CurrencySwapAction(isSmall, true, onSwap)
                }
                CurrencySelector("В валюту", toCode, currencies, onToChange, isSmall, Modifier.fillMaxWidth())
            }
        } else {
            // Both selectors take weight(1f), so they split the width left after the swap control
            // and the two 7dp gaps equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                CurrencySelector("Из валюты", fromCode, currencies, onFromChange, isSmall, Modifier.weight(1f))
                CurrencySwapAction(isSmall, false, onSwap)
                CurrencySelector("В валюту", toCode, currencies, onToChange, isSmall, Modifier.weight(1f))
            }
        }
        // The result line always comes last and receives the same validity flag and a resultText
        // that may be null.
        CurrencyConversionResult(amountValid, resultText, isStacked, isSmall)
    }
}
