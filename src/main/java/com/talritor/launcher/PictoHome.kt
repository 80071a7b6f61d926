package com.talritor.launcher

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PictoTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

@Composable
internal fun PictoHome(
    onSpeak: (String) -> Int,
    onLaunchApp: (String) -> Unit,
    timerReturnToken: Int,
    routineToken: Int,
    routineWarning: RoutineWarning?,
    calmBridgeInfo: CalmBridgeData?,
    onDismissRoutineWarning: () -> Unit,
    onDismissCalmBridge: () -> Unit,
) { Text("hola") }
