package com.galmerio.mdm;

/**
 * One unmet precondition for enabling CC mode, listed by
 * MdmPolicyManager.checkCCModePreconditions.
 */
public class CCModePrecondition {
}
