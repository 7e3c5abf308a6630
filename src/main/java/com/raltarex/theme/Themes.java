/*
 * ThemeUtil's switches handle only the first four; widget hits their default branches.
 */
package com.raltarex.theme;

public enum Themes {
    light {
    },
    light_contrast {
    },
    dark {
    },
    dark_contrast {
    },
    widget {
    };

}
