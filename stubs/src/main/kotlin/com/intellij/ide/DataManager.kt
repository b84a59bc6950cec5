// Stand-in for the IDE platform's DataManager (the host is not served here).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component

class DataManager private constructor() {
    /** Asks the component, then each parent up to the window, for the data; the first answer wins. */
    fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
        generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(dataId) }
    }

    companion object {
        private val instance = DataManager()
        fun getInstance(): DataManager = instance
    }
}
