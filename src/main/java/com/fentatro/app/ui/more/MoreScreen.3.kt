/*
 * Draws the top of a screen: a title row with a square icon button, then a tappable profile card
 * with avatar, a fixed heading and the user's name. Taps are not handled here; the button passes
 * them to onSettingsClick and the card passes them to onClick. The avatar circle draws a remote
 * image over a line-drawn account icon, so the icon shows when no URL is given. All colours come
 * from LocalErmColors, so the header follows the current theme.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

// The AccountHeader composable draws the screen title with a settings button,
// then the profile card with avatar, title, name and open-profile arrow.
@Composable
internal fun AccountHeader(name: String, avatarUrl: String?, onClick: () -> Unit, onSettingsClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left after the 48dp button, which pushes
            // the button to the right edge.
            Text(
                text = "Ещё",
                modifier = Modifier.weight(1f),
                color = LocalErmColors.current.ink,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            // clip comes after softNeumorphicSurface, so only the content drawn after it,
            // including the button's press ripple, is cut to the 16dp corners; what the surface
            // modifier draws is not clipped.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .softNeumorphicSurface(LocalErmColors.current.paper, LocalErmColors.current.line, RoundedCornerShape(16.dp), elevation = 4.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The IconButton is the same 48dp as its box, so the whole square is the touch
                // target.
                IconButton(onClick = onSettingsClick, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Outlined.QrCodeScanner, "Подключить веб по QR-коду", Modifier.size(23.dp), tint = LocalErmColors.current.ink)
                }
            }
        }
        // clip comes before clickable, so the press ripple follows the 26dp corners; padding comes
        // after clickable, so the padded margin can be tapped too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .softNeumorphicSurface(LocalErmColors.current.paper, LocalErmColors.current.line, CircleShape, elevation = 4.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is drawn first and the image on top of it. If avatarUrl is null, empty
                // or only whitespace, no image is requested and the icon stays visible.
                FlowLineIcon(FlowIconKind.Account, LocalErmColors.current.accentIcon, Modifier.size(48.dp))
                if (!avatarUrl.isNullOrBlank()) {
                    // fillMaxSize fills the 84dp box, and Crop scales the image to cover it and
                    // cuts off the overflow; the box's CircleShape clip makes it round.
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "Аватар профиля",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(text = "Мой профиль", color = LocalErmColors.current.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the
                // 18dp arrow keeps its room. A short name keeps its natural width, and
                // Arrangement.Center centres the name and arrow as a pair.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = LocalErmColors.current.inkMute,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The auto-mirrored arrow flips to point left in right-to-left layouts.
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = "Открыть профиль", modifier = Modifier.size(18.dp), tint = LocalErmColors.current.inkDim)
            }
        }
    }
}
