package com.talvivia.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.talvivia.app.ui.AppTab
import com.talvivia.app.ui.CardsScreen
import com.talvivia.app.ui.HomeScreen
import com.talvivia.app.ui.MapScreen
import com.talvivia.app.ui.ProbesScreen
import com.talvivia.app.ui.ProfileScreen
import com.talvivia.app.ui.theme.NovaTheme

class MainActivity : ComponentActivity() {
    private val vm: NovaViewModel by viewModels()
    private lateinit var sender: ActivityResultSender

    private val locationPerms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here, before the activity starts, as the wallet adapter requires.
        sender = ActivityResultSender(this)
        setContent {
            val state by vm.state.collectAsState()
            var tab by rememberSaveable { mutableStateOf(AppTab.Home) }
            // The result is ignored: shareLocationNow reports a denial itself.
            val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                vm.shareLocationNow()
            }
            val shareNow = {
                if (vm.hasLocationPermission()) vm.shareLocationNow() else askLocation.launch(locationPerms)
            }
            NovaTheme {
                Scaffold(bottomBar = {
                    NavigationBar {
                        AppTab.entries.forEach { t ->
                            NavigationBarItem(
                                selected = t == tab,
                                onClick = { tab = t },
                                icon = { Text(t.icon) },
                                label = { Text(t.label) },
                                modifier = Modifier.testTag("tab ${t.label}"),
                            )
                        }
                    }
                }) { insets ->
                    Box(Modifier.padding(insets)) {
                        when (tab) {
                            AppTab.Home -> HomeScreen(vm, state)
                            AppTab.Cards -> CardsScreen(vm, state)
                            AppTab.Probes -> ProbesScreen(vm, state)
                            AppTab.Map -> MapScreen(vm, state, shareNow)
                            AppTab.Profile -> ProfileScreen(vm, state, sender)
                        }
                    }
                }
            }
        }
    }
}
