/*
 * Empty subclass of BaseEntity that adds no fields or behavior.
 */
package app.model;

import app.model.keyed.BaseEntity;

public class AppBase extends BaseEntity {
}
