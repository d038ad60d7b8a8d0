/*
 * Builds the notification, appearance, security and account settings screens as SettingsPage
 * layouts over one SettingsViewModel. Each screen reads the view model's flows through
 * lifecycle-aware collection and writes back through its setters. SettingsPage supplies the shared
 * scroll layout, header and action feedback card, so every screen shows the same retry and dismiss
 * controls above its own sections. ChoiceRows and InfoRow are small row builders. CitySearch is
 * used both inline on the account screen and inside CityPickerDialogHost. The security screen's
 * password sheet and delete confirmation are drawn after SettingsPage and are driven by local
 * remembered flags.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.data.prefs.MAX_INTERFACE_SCALE_SELECTION
import com.fentatro.app.data.prefs.MIN_INTERFACE_SCALE_SELECTION
import com.fentatro.app.data.prefs.NotificationPreferences
import com.fentatro.app.data.prefs.TextSizeMode
import com.fentatro.app.ui.auth.ChangePasswordSheet
import com.fentatro.app.ui.components.ActionFeedbackCard
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground
import com.fentatro.app.ui.theme.appearanceTitle
import kotlinx.coroutines.launch

/** Scrolling page shared by the settings screens below: header, action feedback, then [content]. */
@Composable
private fun SettingsPage(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    model: SettingsViewModel,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Feedback is collected here once, so the screens built on this page do not each collect it.
    val feedback by model.actionFeedback.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .ambientPageBackground(AmbientPageRole.Settings)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        SettingsScreenHeader(title = title, subtitle = subtitle, onBack = onBack)
        feedback?.let {
            ActionFeedbackCard(
                feedback = it,
                onRetry = model::retryLastAction,
                onDismiss = model::clearActionFeedback,
            )
        }
        // Content runs in the Column's ColumnScope, so each screen's sections stack with the 18.dp
        // spacing and scroll together with the header.
        content()
    }
}

/** A title line with an explanation under it and no control. */
@Composable
internal fun InfoRow(title: String, subtitle: String) {
    val colors = LocalErmColors.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = colors.ink, fontSize = 15.sp)
        Text(subtitle, color = colors.inkMute, fontSize = 12.sp)
    }
}

/** One radio row per option of a single choice. */
@Composable
private fun <T> ChoiceRows(options: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    // Options are compared with ==, so a null selected leaves every radio unselected. Both the
    // whole row and the radio call onSelect, so tapping either one picks the option.
    options.forEach { option ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(option) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = option == selected, onClick = { onSelect(option) })
            Text(label(option), color = LocalErmColors.current.ink, fontSize = 14.sp)
        }
    }
}

/**
 * Each toggle gets the current preference value and a setter reference, so flipping it goes
 * straight to the view model and the new value comes back through the collected flow.
 */
@Composable
fun NotificationSettingsScreen(
    onBack: () -> Unit,
    model: SettingsViewModel = hiltViewModel(),
) {
    val prefs: NotificationPreferences by model.notificationPreferences.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This holds the test-notification state shared between the button and the job. It is
    // remembered only in the composition.
    val testState = remember { mutableStateOf<TestNotificationState>(TestNotificationState.Idle) }
    SettingsPage("Уведомления", "Что и когда присылает Ермолай", onBack, model) {
        SettingsSection("Уведомления") {
            ToggleRow("Уведомления", "Все уведомления приложения", prefs.enabled, model::setNotificationsEnabled)
            ToggleRow("Ответы в чате", "Когда ответ готов", prefs.chatReplies, model::setChatReplies)
            ToggleRow("Напоминания", "Задачи и напоминания", prefs.taskReminders, model::setTaskReminders)
            ToggleRow("Выполненные задачи", "Когда задача завершена", prefs.completedTasks, model::setCompletedTasks)
            ToggleRow("Отчёты", "Утренний и вечерний отчёт", prefs.reports, model::setReports)
            ToggleRow("Ошибки соединения", "Когда связь с сервером потеряна", prefs.connectionErrors, model::setConnectionErrors)
            // This row only shows text: it has no control and no setter is wired to it.
            InfoRow(
                "Уведомления на email",
                "Для управления требуется серверный API настроек уведомлений",
            )
        }
        // A ShowTestNotificationJob is built from context and testState and then invoked with the
        // launched coroutine's scope. That scope comes from rememberCoroutineScope, so it is
        // cancelled when this screen leaves the composition. The button stays disabled whenever
        // the state is anything other than Idle.
        Button(
            onClick = { scope.launch { ShowTestNotificationJob(context, testState)(this) } },
            enabled = testState.value == TestNotificationState.Idle,
        ) { Text("Проверить уведомление") }
        (testState.value as? TestNotificationState.Error)?.let {
            Text(it.message, color = LocalErmColors.current.red, fontSize = 12.sp)
        }
    }
}

@Composable
fun AppearanceSettingsScreen(
    onBack: () -> Unit,
    model: SettingsViewModel = hiltViewModel(),
) {
    // A null flow value falls back to default AppearancePreferences(), so the radios and slider
    // show defaults until a stored value arrives.
    val prefs = model.appearancePreferences.collectAsStateWithLifecycle().value ?: AppearancePreferences()
    SettingsPage("Внешний вид", "Тема, акцент и размер текста", onBack, model) {
        SettingsSection("Тема") {
            ChoiceRows(BaseTheme.entries, prefs.baseTheme, BaseTheme::appearanceTitle, model::setBaseTheme)
        }
        SettingsSection("Акцент") {
            ChoiceRows(AccentMode.entries, prefs.accentMode, AccentMode::appearanceTitle, model::setAccentMode)
        }
        SettingsSection("Размер текста") {
            ChoiceRows(TextSizeMode.entries, prefs.textSizeMode, TextSizeMode::appearanceTitle, model::setTextSizeMode)
        }
        SettingsSection("Масштаб интерфейса") {
            // onValueChange fires on every drag step, so setInterfaceScale is called many times
            // during a single drag. The slider keeps the value within the MIN..MAX selection
            // constants.
            Slider(
                value = prefs.interfaceScale,
                onValueChange = model::setInterfaceScale,
                valueRange = MIN_INTERFACE_SCALE_SELECTION..MAX_INTERFACE_SCALE_SELECTION,
            )
            ToggleRow("Меньше анимации", "Упрощённые переходы", prefs.reduceAnimations, model::setReduceAnimations)
        }
    }
}

@Composable
fun SecuritySessionsScreen(
    onBack: () -> Unit,
    onAccountDeleted: () -> Unit,
    model: SettingsViewModel = hiltViewModel(),
) {
    // Both flows drive the dialogs below, while the two booleans are local UI state that controls
    // whether those dialogs are open.
    val passwordChange by model.passwordChange.collectAsStateWithLifecycle()
    val deleteState by model.deleteDataState.collectAsStateWithLifecycle()
    var showPasswordSheet by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    SettingsPage("Безопасность", "Сессии и удаление аккаунта", onBack, model) {
        SettingsSection("Пароль") {
            // The previous password-change state is reset before the sheet opens, so it does not
            // start with a leftover error or loading flag.
            Button(onClick = { model.resetPasswordChange(); showPasswordSheet = true }) { Text("Сменить пароль") }
        }
        SettingsSection("Данные") {
            // Local clearing runs immediately, with no confirmation step, unlike full deletion.
            Button(onClick = model::clearLocal) { Text("Очистить локальные данные") }
            // Full deletion only opens the confirmation. The button is disabled while a delete is
            // Loading.
            Button(
                onClick = { confirmDelete = true },
                enabled = deleteState != DeleteDataState.Loading,
            ) { Text("Удалить все данные") }
            (deleteState as? DeleteDataState.Error)?.let {
                Text(it.message, color = LocalErmColors.current.red, fontSize = 12.sp)
            }
        }
        SettingsSection("Сеанс") {
            // onAccountDeleted is handed to logout as its callback.
            Button(onClick = { model.logout(onAccountDeleted) }) { Text("Выйти") }
        }
    }
    // These dialogs sit outside SettingsPage, so they overlay the page instead of scrolling with
    // it. The sheet's loading state and error message are derived from passwordChange on every
    // recomposition.
    if (showPasswordSheet) {
        // A submit closes the sheet only through the callback given to changePassword. Dismissing
        // hides it without touching the view model.
        ChangePasswordSheet(
            requireCurrentPassword = true,
            isLoading = passwordChange == PasswordChangeState.Loading,
            serverError = (passwordChange as? PasswordChangeState.Error)?.message,
            onSubmit = { current, next -> model.changePassword(current, next) { showPasswordSheet = false } },
            onDismiss = { showPasswordSheet = false },
        )
    }
    if (confirmDelete) {
        // Confirming closes the dialog first and then starts deleteAllData, so the dialog cannot
        // be confirmed twice.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить все данные?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    model.deleteAllData(onAccountDeleted)
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}

@Composable
fun AccountSettingsScreen(
    onBack: () -> Unit,
    focusCitySearch: Boolean,
    model: SettingsViewModel = hiltViewModel(),
) {
    // name is keyed on profile.name. When the stored name changes, for example after a save, the
    // field resets to it and any unsaved edit is dropped.
    val profile by model.localProfile.collectAsStateWithLifecycle()
    val personalization by model.profilePersonalization.collectAsStateWithLifecycle()
    var name by remember(profile.name) { mutableStateOf(profile.name) }
    // Keyed on model, so personalization loads once each time the screen enters the composition
    // with this model.
    LaunchedEffect(model) { model.loadProfilePersonalization() }
    SettingsPage("Аккаунт", "Имя, город и темы", onBack, model) {
        SettingsSection("Имя") {
            OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = { model.saveDisplayName(name) }, enabled = name.isNotBlank()) { Text("Сохранить") }
        }
        SettingsSection("Город") {
            CitySearch(model, profile.city, focusCitySearch) { model.setCity(it) }
        }
        ProfileAvatarSection(model)
        // Each save sends both fields: a new profession goes with the current profile.interests,
        // and new interests go with the current personalization.profession.
        ProfessionSection(BriefSettingsModel(profession = personalization.profession)) { profession ->
            model.savePersonalization(profile.interests.toSet(), profession)
        }
        ProfileInterestsSection(profile.interests) { interests ->
            model.savePersonalization(interests, personalization.profession)
        }
        ThemesSection(personalization.themes, model::addProfileTheme, model::removeProfileTheme)
        MailSettingsSection(model)
        HealthConnectSection(model)
    }
}

/** City field with suggestions from [SettingsViewModel.searchCities]; [onPick] gets the chosen name. */
@Composable
private fun CitySearch(model: SettingsViewModel, initial: String, focus: Boolean, onPick: (String) -> Unit) {
    val suggestions by model.citySuggestions.collectAsStateWithLifecycle()
    // Keyed on initial, so when the stored city changes the typed query resets to it.
    var query by remember(initial) { mutableStateOf(initial) }
    val focusRequester = remember { FocusRequester() }
    // Focus is requested only when focus is true, and again only if focus changes.
    LaunchedEffect(focus) { if (focus) focusRequester.requestFocus() }
    // Every keystroke updates the query and starts a search, so suggestions follow the text as it
    // is typed.
    OutlinedTextField(
        value = query,
        onValueChange = { query = it; model.searchCities(it) },
        label = { Text("Название города") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester),
    )
    suggestions.suggestions.forEach { suggestion ->
        Text(
            suggestion.displayText,
            color = LocalErmColors.current.ink,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The query takes the suggestion's name before suggestions are cleared, and
                    // only then is onPick called with that name.
                    query = suggestion.name
                    model.clearCitySuggestions()
                    onPick(suggestion.name)
                }
                .padding(vertical = 6.dp),
        )
    }
    suggestions.error?.let { Text(it, color = LocalErmColors.current.red, fontSize = 12.sp) }
    // This lets free text be picked without a suggestion. For example, with initial "Москва",
    // typing "Казань" shows the button, and typing "Москва" again hides it.
    if (query.isNotBlank() && query != initial) {
        Button(onClick = { onPick(query) }) { Text("Выбрать") }
    }
}

@Composable
fun CityPickerDialogHost(
    visible: Boolean,
    onDismiss: () -> Unit,
    viewModel: SettingsViewModel,
) {
    // Returning early while hidden means the profile is not collected and no dialog is composed.
    if (!visible) return
    val profile by viewModel.localProfile.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Город") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Focus is passed as true so the field is focused when the dialog opens. A pick
                // saves the city and then closes the dialog. confirmButton is empty, so choosing
                // happens only through a suggestion or the "Выбрать" button.
                CitySearch(viewModel, profile.city, true) { city ->
                    viewModel.setCity(city)
                    onDismiss()
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
