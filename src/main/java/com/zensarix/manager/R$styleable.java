package com.zensarix.manager;

public final class R$styleable {
    /**
     * Attribute IDs for CircleChart; array order sets each attribute's index.
     */
    public static final int[] CircleChart = {2130968630, 2130968631, 2130968705, 2130968706, 2130968838, 2130968839,
            2130969025, 2130969187, 2130969269, 2130969519};
}
