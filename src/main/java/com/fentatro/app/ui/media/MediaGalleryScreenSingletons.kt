/*
 * Keeps the gallery screen's fixed slot contents as vals of one object, so each lambda is created
 * once and the same instance goes to its slot on every recomposition. RowScope lambdas fit
 * Material3 button content slots, plain lambdas fit label, title and icon slots, and loadingItem
 * fits a lazy grid item.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

/** Reusable composable content lambdas for the media gallery screen. */
internal object MediaGalleryScreenSingletons {

    /**
     * The RowScope receiver lets this serve as a button's content; the size and weight set here
     * override the button's default text style.
     */
    internal val selectLabel: @Composable RowScope.() -> Unit = {
        Text("Выбрать", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * With a null contentDescription, accessibility services skip the icon; 18.dp shrinks it from
     * the Icon default of 24.dp.
     */
    internal val sortIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Sort, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val favoritesLabel: @Composable (() -> Unit) = { Text("Избранное") }

    internal val collectionsIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Collections, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    /**
     * The Box spans the full item width and centers the spinner, and 16.dp padding on each side
     * keeps it clear of neighbouring items.
     */
    internal val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // LocalErmColors.current is read inside the lambda, so the color comes from the theme
            // provider around the call site when it composes, not from where this object is
            // created.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = LocalErmColors.current.accentForeground,
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * Close uses the inkSoft color, while save and done below use accentForeground.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = LocalErmColors.current.inkSoft)
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить", color = LocalErmColors.current.accentForeground)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val imageNameLabel: @Composable (() -> Unit) = { Text("Название изображения") }

    internal val nameLabel: @Composable (() -> Unit) = { Text("Название") }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово", color = LocalErmColors.current.accentForeground)
    }

    /**
     * Several cancel lambdas show the same text but are separate vals, so each call site keeps its
     * own instance.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val trashButtonLabel: @Composable RowScope.() -> Unit = {
        Text("В корзину", fontWeight = FontWeight.Bold)
    }

    internal val clearTrashDialogTitle: @Composable (() -> Unit) = {
        TrashDialogTitle("Очистить корзину?", true)
    }

    internal val cancelConfirmLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val deleteForeverLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить навсегда", fontWeight = FontWeight.Bold)
    }

    internal val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить", fontWeight = FontWeight.Bold)
    }

    internal val cancelPromptLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

    /**
     * Inside RowScope the Spacer adds a 9.dp horizontal gap between the icon and the text, and the
     * icon has no description because the text names the action.
     */
    internal val createImageButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
        Spacer(Modifier.size(9.dp))
        Text("Создать изображение", fontWeight = FontWeight.Bold)
    }

    internal val resetFiltersLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить фильтры", color = LocalErmColors.current.accentForeground)
    }

    internal val collectionNameLabel: @Composable (() -> Unit) = { Text("Название коллекции") }

    internal val collectionLabel: @Composable (() -> Unit) = { Text("Коллекция") }
}
