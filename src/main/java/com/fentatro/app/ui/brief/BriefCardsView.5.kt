package com.fentatro.app.ui.brief
