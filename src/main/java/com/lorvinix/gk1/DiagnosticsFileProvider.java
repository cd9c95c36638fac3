/*
 * Subclasses the AndroidX FileProvider unchanged, giving this app a provider class of its own.
 */
package com.lorvinix.gk1;

import androidx.core.content.FileProvider;

public final class DiagnosticsFileProvider extends FileProvider {
}
