/*
 * Holds one module's row as a plain bean: an id, a guid, a name, a type, a layout, a JSON text and
 * an active flag. Each field is read and written through its own getter and setter, with no
 * checks.
 */
package com.appyet.data;

/** A module of the app: a row of the Module table. */
public class Module {
    /**
     * Boxed, so it stays null until an id is set.
     */
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;
    /**
     * A new module counts as active until setIsActive(false) is called.
     */
    private boolean isActive = true;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** Feed, Media, FeedGroup, FeedQuery, Forum or Twitter. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public boolean getIsActive() { return isActive; }
    public void setIsActive(boolean isActive) { this.isActive = isActive; }
}
