/*
 * Holds a logged-in user's uid, name, password hash and granted authorities as a Spring Security
 * UserDetails. Lombok generates the accessors, and the fastjson2 annotations on the password and
 * authorities getters keep those two fields out of the JSON written from this object.
 */
package net.lorlavio.common.webflux.security.model;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录用户，以JSON放入token；密码hash与权限不写入token，权限由过滤器设置
 */
public class AuthUser implements UserDetails {
    @Setter
    @Getter
    private Long uid;
    @Setter
    @Getter
    private String username;
    /**
     * No setter is generated, so the password can be set only through the three-argument
     * constructor; a user built with the no-argument constructor keeps it null.
     */
    @Getter(onMethod_ = @JSONField(serialize = false))
    private String password;
    @Setter
    @Getter(onMethod_ = @JSONField(serialize = false))
    private List<GrantedAuthority> authorities;

    public AuthUser() {
    }

    public AuthUser(String username, String password, List<GrantedAuthority> authorities) {
        this.username = username;
        this.password = password;
        this.authorities = authorities;
    }
}
