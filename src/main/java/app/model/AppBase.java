package app.model;

import store.BaseEntity;

public class AppBase extends BaseEntity {
}
