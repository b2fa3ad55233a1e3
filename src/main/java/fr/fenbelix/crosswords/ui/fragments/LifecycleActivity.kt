package fr.fenbelix.crosswords.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity of a fragment or dialog that doesn't extend BaseFragment, under the name that
 * BaseFragment gives it.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
