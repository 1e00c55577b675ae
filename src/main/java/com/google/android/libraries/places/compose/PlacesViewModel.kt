package com.google.android.libraries.places.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Caches a ViewModel instance for a given Composable scope. If a different [key] is provided, a
 * separate instance is created.
 *
 * @param modelClass The class of the custom [ViewModel].
 */
@Composable
public fun rememberPlacesViewModel(
  modelClass: Class<out ViewModel>,
  key: String? = null,
  factory: ViewModelProvider.Factory? = null,
): ViewModel {
  // Fails fast when composed outside any ViewModelStoreOwner.
  val owner = LocalViewModelStoreOwner.current
    ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

  // A change of owner, key or factory creates a new provider, but the owner's store still returns
  // any existing instance for the same key and class.
  return remember(owner, key, factory) {
    val targetViewModelStore = owner
    val vmProvider = if (factory != null) ViewModelProvider(targetViewModelStore, factory) else ViewModelProvider(targetViewModelStore)

    // A non-null key lets several instances of one class coexist in the same store.
    if (key != null) {
      vmProvider.get(key, modelClass)
    } else {
      vmProvider.get(modelClass)
    }
  }
}
