/*
 * Abstract base fragment: each subclass must supply a title, accept a FragmentListener and refresh
 * its data.
 */
package com.landaza.generic.fragment

import android.support.v4.app.Fragment
import com.landaza.generic.interfaces.FragmentListener

abstract class BaseFragment : Fragment() {
    abstract fun setListener(fragmentListener: FragmentListener)
    abstract val title: String
    abstract fun refreshData()
}
