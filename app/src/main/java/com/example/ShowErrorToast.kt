/*
 * Shows the given error text as a short toast in the held context.
 */
package com.example

import android.content.Context
import android.widget.Toast

internal class ShowErrorToast(private val context: Context) : (String) -> Unit {
    override fun invoke(error: String) = Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
}
