/*
 * Serves four example endpoints. One returns the authenticated principal's name and uid wrapped in
 * HttpResponse, one returns the posted JSON body unchanged, and two return a constant "pong" under
 * the /public and /open prefixes, which the tests call without a token.
 */
package net.lorlavio.example.servlet;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorlavio.common.security.model.AuthUser;
import net.lorlavio.common.spring.http.HttpResponse;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @GetMapping("/api/user")
    public HttpResponse<Map<String, Object>> user(@AuthenticationPrincipal AuthUser user) {
        // LinkedHashMap keeps username before uid in the JSON reply.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("username", user.getUsername());
        data.put("uid", user.getUid());
        return HttpResponse.success(data);
    }

    @PostMapping("/api/echo")
    public Object echo(@RequestBody Object body) {
        // Returned as it was bound, so a posted JSON object comes back with the same fields.
        return body;
    }

    @GetMapping("/public/ping")
    public String publicPing() {
        return "pong";
    }

    @GetMapping("/open/ping")
    public String openPing() {
        return "pong";
    }
}
