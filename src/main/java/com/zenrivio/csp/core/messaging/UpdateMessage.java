/*
 * Plain holder for a command status update: the command id, status and status blob, the key value
 * and key type, and the client, group and application ids. UpdateMessageSerializer fills these
 * fields and writes them out as JSON.
 */
package com.zenrivio.csp.core.messaging;

public class UpdateMessage 
{

    private String commandUniqueId;
    private String commandStatus;
    /**
     * No setter assigns this private field, so it stays null. As a result command_status_blob is
     * dropped from the JSON, because org.json's put with a null value removes the key.
     */
    private String commandStatusBlob;
    /**
     * UpdateMessageSerializer.toJson overwrites this value with the app info id and sets keyType
     * to "ClientId". Any key value set before that call is lost.
     */
    private String keyValue;
    private String keyType;
    private String clientId;
    private String groupId;
    private String applicationId;
    
    public UpdateMessage()
    {
    }

    public String getCommandUniqueId() 
    {
        return commandUniqueId;
    }

    public void setCommandUniqueId(String commandUniqueId)
    {
        this.commandUniqueId = commandUniqueId;
    }

    public String getCommandStatus()
    {
        return commandStatus;
    }

    public void setCommandStatus(String commandStatus) 
    {
        this.commandStatus = commandStatus;
    }

    public String getKeyType()
    {
        return keyType;
    }

    public void setKeyType(String keyType)
    {
        this.keyType = keyType;
    }

    public String getKeyValue()
    {
        return keyValue;
    }

    public void setKeyValue(String keyValue)
    {
        this.keyValue = keyValue;
    }

    public String getClientId() 
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getGroupId() 
    {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCommandStatusBlob() 
    {
        return commandStatusBlob;
    }

    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }
    
    public String getApplicationId()
    {
    	return applicationId;
    }
}
