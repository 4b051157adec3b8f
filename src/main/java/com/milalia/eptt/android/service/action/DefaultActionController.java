package com.milalia.eptt.android.service.action;

/**
 * Devices without extra controls: every action is ignored.
 */
public class DefaultActionController extends ActionController {
}
