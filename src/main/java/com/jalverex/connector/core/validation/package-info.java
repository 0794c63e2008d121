@NullMarked
package com.jalverex.connector.core.validation;

import org.jspecify.annotations.NullMarked;
