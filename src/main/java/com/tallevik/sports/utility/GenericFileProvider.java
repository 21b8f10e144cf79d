/*
 * FileProvider subclass that adds nothing and inherits all its behavior.
 */
package com.tallevik.sports.utility;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
