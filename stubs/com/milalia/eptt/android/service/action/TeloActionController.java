package com.milalia.eptt.android.service.action;

/**
 * Stands in for the Telo 390's front display and key control, which is the maker's and not in
 * the tree: the actions are accepted and do nothing.
 */
public class TeloActionController extends ActionController {
}
