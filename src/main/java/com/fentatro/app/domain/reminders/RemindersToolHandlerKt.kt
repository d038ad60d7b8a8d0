package com.fentatro.app.domain.reminders
