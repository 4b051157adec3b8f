/*
 * Converts contact, group and group-member lists to and from JSON with Gson, both for stored list
 * files and for web-service responses that wrap a list in a success object. The field curType is
 * shared state. Each public pack or parse call sets it to the list type before calling Gson and
 * resets it to -1 afterwards, and the list and entry adapters read it while Gson runs to choose
 * which concrete class to create. Parsing first checks the text for a failure object, which goes
 * to the error listener and makes the call return null.
 */
package com.milalia.eptt.jcommon.lists;

import app.ptt.network.DebugLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.FailureAdapter;
import com.milalia.eptt.jcommon.RealJsonParser;

import data.app.access.base.AppSettings;

import java.lang.reflect.Type;

public class ListParser {
    /**
     * Used for list files and responses; its StringAdapter passes every string through
     * AppSettings.decode on read and AppSettings.encode on write.
     */
    private Gson gson;
    /**
     * Used only to pack web-service requests; it has no StringAdapter, so strings are written as
     * they are, and FailureAdapter handles failure objects.
     */
    private Gson gsonWeb;
    /**
     * List type the adapters read during a Gson call: 0 contacts, 1 groups, 3 group members, and
     * -1 between calls.
     */
    private int curType;
    /**
     * Receives the failures that the public methods report instead of throwing.
     */
    private RealJsonParser.ErrorListener errorListener;

    public ListParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;

        gson = new GsonBuilder()
                .registerTypeAdapter(List.class, new ListAdapter())
                .registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
                .registerTypeAdapter(String.class, new StringAdapter())
                .create();
        gsonWeb = new GsonBuilder()
                .registerTypeAdapter(List.class, new ListAdapter())
                .registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
                .registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter())
                .create();
    }

    /**
     * Applies to every String field that gson reads or writes. An element that is not a primitive,
     * such as an object or array, reaches AppSettings.decode as null.
     */
    private class StringAdapter implements JsonDeserializer<String>, JsonSerializer<String> {
        @Override
        public String deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            String str = null;
            if (element != null && element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                str = primitive.getAsString();
            }
            return AppSettings.decode(str);
        }

        @Override
        public JsonElement serialize(String str, Type type, JsonSerializationContext context) {
            JsonPrimitive primitive = new JsonPrimitive(AppSettings.encode(str));
            return primitive;
        }
    }

    /**
     * Registered for the List type only, so deserialize can pass the object to Gson as its
     * concrete class without re-entering this adapter.
     */
    private class ListAdapter implements JsonDeserializer<List>, JsonSerializer<List>, InstanceCreator<List> {
        @Override
        public List createInstance(Type type) {
            DebugLog.debug0(8, "LIP: List createInstance: " + type);
            List list = null;
            switch (curType) {
                case 0:
                    list = new ContactList();
                    break;

                case 1:
                    list = new GroupList();
                    break;

                case 3:
                    list = new GroupMemberList();
                    break;

                default:
                    DebugLog.debug0(2, "LIP: Fail List createInstance: " + type + ": " + curType);
            }
            return list;
        }
        @Override
        public List deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // The concrete class comes from the object's own numeric "type" field, not from
            // curType, so the object must carry that field; a value other than 0, 1 or 3 returns
            // null.
            JsonObject jsonObj = json.getAsJsonObject();
            JsonElement tmp = jsonObj.get("type");
            int type_ = tmp.getAsInt();
            String listName = null;
            switch (type_) {
                case 0:
                    listName = "ContactList";
                    break;

                case 1:
                    listName = "GroupList";
                    break;

                case 3:
                    listName = "GroupMemberList";
                    break;

                default:
                    DebugLog.debug0(2, "LIP: Fail List deserialize: " + type_);
            }
            DebugLog.debug0(2, "LIP: List deserialize: " + type + ": " + type_ + ": " + listName);
            List result = null;
            if (listName != null) {
                try {
                    // Loads the class by name from the core common package; for example, type 1
                    // loads com.milalia.eptt.core.common.GroupList.
                    result = context.deserialize(jsonObj, Class.forName("com.milalia.eptt.core.common." + listName));
                } catch (ClassNotFoundException e) {
                    DebugLog.debug0(2, "LIP: Fail List deserialize: " + type_ + ": " + e);
                    // Thrown as a plain JsonParseException, which the parse methods'
                    // JsonSyntaxException handlers do not catch because it is the parent type.
                    throw new JsonParseException("LIP: Fail List deserialize: " + type_ + ": " + e, e);
                }
            }
            return result;
        }
        @Override
        public JsonElement serialize(List list, Type type, JsonSerializationContext context) {
            // Serializes with the runtime class so that the subclass's fields are written.
            JsonElement json = context.serialize(list, list.getClass());
            return json;
        }
    }

    /**
     * Unlike ListAdapter, this adapter reads no type field; the entry class follows curType, so
     * entries parse correctly only while a pack or parse call has set it.
     */
    private class ListEntryAdapter implements JsonDeserializer<List.Entry>, JsonSerializer<List.Entry>, InstanceCreator<List.Entry> {
        @Override
        public List.Entry createInstance(Type type) {
            List.Entry result = null;
            DebugLog.debug0(8, "LIP: Entry createInstance: " + type);
            switch (curType) {
                case 0:
                    result = new ContactList.Entry();
                    break;

                case 1:
                    result = new GroupList.Entry();
                    break;

                case 3:
                    result = new GroupMemberList.Entry();
                    break;

                default:
                    DebugLog.debug0(2, "LIP: Fail Entry createInstance: " + type + ": " + curType);
            }
            return result;
        }
        @Override
        public List.Entry deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // A null element gives a null entry.
            JsonObject jsonObj = null;
            if (json != null) {
                jsonObj = json.getAsJsonObject();
            }
            String listName = null;
            switch (curType) {
                case 0:
                    listName = "ContactList";
                    break;

                case 1:
                    listName = "GroupList";
                    break;

                case 3:
                    listName = "GroupMemberList";
                    break;

                default:
                    DebugLog.debug0(2, "LIP: Fail Entry deserialize: " + curType);
            }
            List.Entry result = null;
            try {
                if (listName != null && jsonObj != null) {
                    // The "$Entry" suffix forms the binary name that Class.forName needs for a
                    // nested class; curType 0 loads ContactList$Entry.
                    result = context.deserialize(jsonObj, Class.forName("com.milalia.eptt.core.common." + listName + "$Entry"));
                }
            } catch (ClassNotFoundException e) {
                DebugLog.debug0(2, "LIP: Fail Entry deserialize: " + curType + ": " + e);
                throw new JsonParseException("LIP: Fail Entry deserialize: " + curType + ": " + e, e);
            }
            return result;
        }
        @Override
        public JsonElement serialize(List.Entry entry, Type type, JsonSerializationContext context) {
            // Uses the runtime class so that the subclass's fields are written.
            JsonElement json = context.serialize(entry, entry.getClass());
            return json;
        }
    }

    /**
     * Casts to the concrete class that matches list.type. A null list or any other type reports
     * failure 32767 and returns null. curType is reset to -1 on every path before returning.
     */
    public String packListFile(List list) {
        String result = null;
        if (list != null) {
            curType = list.type;
            if (curType == 0) {
                ContactList contacts = (ContactList)list;
                result = gson.toJson(contacts);
            } else if (curType == 1) {
                GroupList groups = (GroupList)list;
                result = gson.toJson(groups);
            } else if (curType == 3) {
                GroupMemberList groupMembers = (GroupMemberList)list;
                result = gson.toJson(groupMembers);
            } else {
                errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
                result = null;
            }
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
            result = null;
        }
        curType = -1;
        DebugLog.debug1(32, "LIP: packListFile: ", result);
        return result;
    }

    /**
     * Uses gsonWeb, so strings are not encoded; a null request reports failure 32767.
     */
    public String packWebserviceRequest(WebserviceRequest webRequest) {
        String result = null;
        if (webRequest != null) {
            result = gsonWeb.toJson(webRequest);
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
            result = null;
        }
        return result;
    }

    /**
     * Checks for a failure object first, then lets ListAdapter pick the class from the JSON type,
     * and then requires that class to match listType. For example, listType 1 with JSON type 0
     * yields a ContactList, which fails the check and is reported as failure 32767.
     */
    public List parseListFile(String json, int listType) {
        curType = listType;
        DebugLog.debug0(32, "LIP: parseListFile: " + curType + ": " + json);
        List result = null;
        if (json != null) {
            // Text with a failure object stops here, while text without a failure field gives null
            // and parsing continues. An empty string makes Gson return null, which becomes failure
            // 32767.
            WebserviceFailureResponse.Failure failure = parseFailureResponse(json);
            if (failure != null) {
                DebugLog.debug0(32, "LIP: Fail parseListFile: " + curType + ": " + failure.code + ", " + failure.details + ": " + json);
                errorListener.setFailure(failure);
                curType = -1;
                return null;
            }
            try {
                result = gson.fromJson(json, List.class);
                // Only a GroupList is sorted here; contact and member lists are returned as
                // parsed.
                if ((curType == 1) && (result instanceof GroupList)) {
                    // GroupLists are sorted after parsing
                    ((GroupList) result).sort();
                } else if (((curType == 0) && (result instanceof ContactList)) || ((curType == 3) && (result instanceof GroupMemberList))) {
                    // no-op
                } else {
                    result = null;
                    DebugLog.debug0(2, "LIP: parseListFile: " + curType + ": " + json);
                }
            } catch (JsonSyntaxException e) {
                DebugLog.exception(e);
                result = null;
            } finally {
                // The finally block also runs after a caught syntax error, so each null result on
                // these paths reports failure 32767 once.
                if (result == null) {
                    errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
                }
            }
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
            curType = -1;
            return null;
        }
        curType = -1;
        return result;
    }

    /**
     * Responses carry the list in a success field, so each type is read through its own wrapper
     * class rather than through the List adapter. A response without a success object returns null
     * without reporting a failure.
     */
    public List parseListResponse(String json, int listType) {
        curType = listType;
        DebugLog.debug0(32, "LIP: parseListWebResponse: " + curType + ": " + json);
        List result = null;
        if (json != null) {
            WebserviceFailureResponse.Failure failure = parseFailureResponse(json);
            if (failure != null) {
                DebugLog.debug0(32, "LIP: Fail parseListWebResponse: " + curType + ": " + failure.code + ", " + failure.details + ": " + json);
                errorListener.setFailure(failure);
                curType = -1;
                return null;
            }
            switch (curType) {
                case 0:
                    result = parseListContactsResponse(json);
                    break;

                case 1:
                    result = parseListGroupsResponse(json);
                    break;

                case 3:
                    result = parseListGroupMembersResponse(json);
                    break;

                // List types other than 0, 1 and 3 report failure 32767.
                default:
                    errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
            }
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }
        curType = -1;
        return result;
    }

    /**
     * Returns the response's failure field, which is null when the JSON has none. Invalid JSON is
     * logged and also gives null, which leaves the error to the caller's own parse. Input that
     * Gson maps to null gives failure 32767.
     */
    private WebserviceFailureResponse.Failure parseFailureResponse(String json) {
        WebserviceFailureResponse.Failure failure = null;
        if (json != null) {
            try {
                // Uses gson, so strings in the failure pass through AppSettings.decode.
                WebserviceFailureResponse webResponse = gson.fromJson(json, WebserviceFailureResponse.class);
                if (webResponse != null) {
                    failure = webResponse.failure;
                } else {
                    failure = new WebserviceFailureResponse.Failure(32767);
                }
            } catch (JsonSyntaxException e) {
                DebugLog.exception(e);
                failure = null;
            }
        } else {
            failure = null;
        }
        return failure;
    }

    private List parseListContactsResponse(String json) {
        List result = null;
        if (json != null) {
            try {
                // success is declared as ContactList, so Gson fills it directly; any field inside
                // it declared as List.Entry still goes through ListEntryAdapter and so depends on
                // curType.
                ListContactsResponse listContactsResponse = gson.fromJson(json, ListContactsResponse.class);
                if (listContactsResponse != null) {
                    if (listContactsResponse.success != null) {
                        result = listContactsResponse.success;
                    }
                }
            } catch (JsonSyntaxException e) {
                DebugLog.exception(e);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Response shape read by parseListContactsResponse; only success is read from it here.
     */
    public class ListContactsResponse {
        public WebserviceRequest.Authenticator auth;
        public ContactList success;
        public WebserviceFailureResponse.Failure failure;
    }

    private List parseListGroupsResponse(String json) {
        List result = null;
        if (json != null) {
            try {
                ListGroupsResponse listGroupsResponse = gson.fromJson(json, ListGroupsResponse.class);
                if (listGroupsResponse != null) {
                    if (listGroupsResponse.success != null) {
                        // Both updateGroupTypes and sort run on the parsed list before it is
                        // returned, whereas parseListFile only sorts.
                        listGroupsResponse.success.updateGroupTypes();
                        listGroupsResponse.success.sort();
                        result = listGroupsResponse.success;
                    }
                }
            } catch (JsonSyntaxException e) {
                DebugLog.exception(e);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Response shape read by parseListGroupsResponse; only success is read from it here.
     */
    public class ListGroupsResponse {
        public WebserviceRequest.Authenticator auth;
        public GroupList success;
        public WebserviceFailureResponse.Failure failure;
    }

    private List parseListGroupMembersResponse(String json) {
        List result = null;
        if (json != null) {
            try {
                ListGroupMembersResponse listGroupMembersResponse = gson.fromJson(json, ListGroupMembersResponse.class);
                if (listGroupMembersResponse != null) {
                    if (listGroupMembersResponse.success != null) {
                        result = listGroupMembersResponse.success;
                    }
                }
            } catch (JsonSyntaxException e) {
                DebugLog.exception(e);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Response shape read by parseListGroupMembersResponse; only success is read from it here.
     */
    public class ListGroupMembersResponse {
        public WebserviceRequest.Authenticator auth;
        public GroupMemberList success;
        public WebserviceFailureResponse.Failure failure;
    }

    /**
     * Chooses the variable class from the object's "type" field, 0 through 5; a null element or
     * any other type gives a null result, and createInstance always makes a StringVariable.
     */
    private class MessageTemplateVariableAdapter implements JsonDeserializer<MessageTemplate.Variable>, JsonSerializer<MessageTemplate.Variable>, InstanceCreator<MessageTemplate.Variable> {

        @Override
        public MessageTemplate.Variable createInstance(Type type) {
            DebugLog.debug0(8, "LIP: MTV: Entry createInstance: " + type);
            MessageTemplate.Variable mtv = new MessageTemplate.StringVariable();
            return mtv;
        }

        @Override
        public MessageTemplate.Variable deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObj = null;
            if (json != null) {
                jsonObj = json.getAsJsonObject();
            }
            int type_ = -1;
            if (jsonObj != null) {
                JsonElement tmp = jsonObj.get("type");
                // The object must contain a numeric type field.
                type_ = tmp.getAsInt();
            } else {
                type_ = -1;
            }
            String typeName = null;
            switch (type_) {
                case 0:
                    typeName = "MessageTemplate.StringVariable";
                    break;

                case 1:
                    typeName = "MessageTemplate.IntegerVariable";
                    break;

                case 2:
                    typeName = "MessageTemplate.DecimalVariable";
                    break;

                case 3:
                    typeName = "MessageTemplate.EnumerationVariable";
                    break;

                case 4:
                    typeName = "MessageTemplate.DateVariable";
                    break;

                case 5:
                    typeName = "MessageTemplate.TimeVariable";
                    break;

                default:
                    DebugLog.debug0(2, "LIP: Fail Entry deserialize: " + type_ + ", " + curType);
            }
            MessageTemplate.Variable result = null;
            try {
                if (typeName != null && jsonObj != null) {
                    result = context.deserialize(jsonObj, Class.forName("com.milalia.eptt.core.common." + typeName));
                }
            } catch (ClassNotFoundException e) {
                DebugLog.debug0(2, "LIP: MTV: Fail Entry deserialize: " + curType + ": " + e);
                throw new JsonParseException("LIP: MTV: Fail Entry deserialize: " + curType + ": " + e, e);
            }
            DebugLog.debug0(8, "LIP: MTV: deserialize result: " + result);
            return result;
        }

        @Override
        public JsonElement serialize(MessageTemplate.Variable entry, Type type, JsonSerializationContext context) {
            // Uses the runtime class so that the concrete variable's fields are written.
            JsonElement json = context.serialize(entry, entry.getClass());
            return json;
        }
    }
}
