/*
 * Gson adapters that turn JSON into view-model objects. One shared helper converts a JSON "value"
 * field into a Boolean, String, Double or Integer, and falls back to the default for the declared
 * type when the field is absent. Graph nodes are written inside an envelope that records their
 * concrete class name. This lets them be read back as the right subclass.
 */
package eu.lanletix.daccosim.view;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import eu.lanletix.daccosim.DataType;

import java.lang.reflect.Type;

public class Adapters {
    private static Object valueOf(JsonObject object) {
        // A missing value takes the default for the object's "type" field, so "type" must be
        // present in that case.
        if (!object.has("value"))
            return Helper.defaultValueOf(DataType.valueOf(object.get("type").getAsString()));
        JsonPrimitive primitive = object.get("value").getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        // Numbers whose text has a decimal point become Double, and all others become Integer: 1.0
        // gives Double 1.0, and 3 gives Integer 3.
        if (primitive.toString().contains(".")) return primitive.getAsDouble();
        return primitive.getAsInt();
    }

    public static class GraphNodeAdapter implements JsonSerializer<GraphNode>, JsonDeserializer<GraphNode> {

        private static final String CLASSNAME = "CLASSNAME";
        private static final String INSTANCE = "INSTANCE";

        @Override
        public JsonElement serialize(GraphNode src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // The envelope holds the concrete class name next to the node's own serialized fields,
            // so deserialize can choose the subclass.
            result.addProperty(CLASSNAME, src.getClass().getName());
            result.add(INSTANCE, context.serialize(src));
            return result;
        }

        @Override
        public GraphNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // The class is resolved by name through reflection; an unknown name prints the stack
            // trace and is rethrown as JsonParseException.
            String className = ((JsonPrimitive) jsonObject.get(CLASSNAME)).getAsString();
            Class<?> klass;
            try {
                klass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new JsonParseException(e.getMessage());
            }
            JsonObject instance = jsonObject.get(INSTANCE).getAsJsonObject();
            GraphNode node = context.deserialize(instance, klass);
            // Any node whose fields include "value" is treated as an Operator and given the parsed
            // value.
            if (instance.has("value")) {
                ((Operator) node).value(valueOf(instance));
            }
            return node;

        }
    }

    static class InitialValueJsonDeserializer implements JsonDeserializer<InitialValue> {
        @Override
        public InitialValue deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // Builds the initial value from its "name" field and the parsed value.
            return new InitialValue(object.get("name").getAsString(), valueOf(object));
        }
    }

    static class InputJsonDeserializer implements JsonDeserializer<Input> {
        @Override
        public Input deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // When "variability" is absent it defaults to "discrete"; the id, type and parsed
            // value come from the same object.
            return Helper.input(object.get("id").getAsString(), DataType.valueOf(object.get("type").getAsString()), valueOf(object), object.get("variability") != null ? object.get("variability").getAsString() : "discrete");
        }
    }

    static class OutputJsonDeserializer implements JsonDeserializer<Output> {
        @Override
        public Output deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // Built like an input, with "variability" again defaulting to "discrete".
            return Helper.output(object.get("id").getAsString(), DataType.valueOf(object.get("type").getAsString()), valueOf(object), object.get("variability") != null ? object.get("variability").getAsString() : "discrete");
        }
    }

}
