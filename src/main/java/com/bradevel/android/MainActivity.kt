/*
 * Hosts the app. The model comes from viewModels(), so it outlives configuration changes, and
 * edge-to-edge is turned on before VornApp becomes the content.
 */
package com.bradevel.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val model: VornModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { VornApp(this, model) }
    }
}
