// Part of the backend stand-in: the server side of the catalogue (catalogues with their categories
// and products, the chapters and topics of a product, and those of a whole catalogue), served from
// stubs/data/catalogue.json.
package com.dordavia.sling.stubs.backend;

import com.dordavia.sling.network.ApiEndpoints.ApiEndpoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogueRoutes {

    public static void install() {
        final JsonArray catalogues = Backend.loadJson("catalogue.json").getAsJsonObject().getAsJsonArray("catalogues");
        Backend.route(ApiEndpoint.POST_GET_CATALOGUE, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                // Catalogues, categories and products; chapters are asked for separately.
                JsonArray reply = catalogues.deepCopy();
                for (JsonObject product : products(reply)) {
                    product.remove("chapters");
                }
                JsonObject data = new JsonObject();
                data.add("catalogues", reply);
                return Backend.Reply.envelope(200, data);
            }
        });
        Backend.route(ApiEndpoint.POST_GET_CHAPTERS, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                int productId = Backend.json(body).get("productId").getAsInt();
                for (JsonObject product : products(catalogues)) {
                    if (product.get("productId").getAsInt() == productId) {
                        return Backend.Reply.envelope(200, chaptersOf(product));
                    }
                }
                return Backend.Reply.envelope(404, null);
            }
        });
        Backend.route(ApiEndpoint.POST_GET_BOTS_LIST, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                int catalogueId = Backend.json(body).get("catalogueId").getAsInt();
                for (JsonElement catalogue : catalogues) {
                    if (catalogue.getAsJsonObject().get("catalogueId").getAsInt() == catalogueId) {
                        JsonArray products = new JsonArray();
                        for (JsonObject product : products(Collections.singletonList(catalogue))) {
                            products.add(chaptersOf(product));
                        }
                        JsonObject data = new JsonObject();
                        data.addProperty("catalogueId", catalogueId);
                        data.add("products", products);
                        return Backend.Reply.envelope(200, data);
                    }
                }
                return Backend.Reply.envelope(404, null);
            }
        });
    }

    private static JsonObject chaptersOf(JsonObject product) {
        JsonObject data = new JsonObject();
        data.add("productId", product.get("productId"));
        data.add("chapters", product.get("chapters"));
        return data;
    }

    private static List<JsonObject> products(Iterable<JsonElement> catalogues) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement catalogue : catalogues) {
            for (JsonElement category : catalogue.getAsJsonObject().getAsJsonArray("categories")) {
                for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                    products.add(product.getAsJsonObject());
                }
            }
        }
        return products;
    }
}
