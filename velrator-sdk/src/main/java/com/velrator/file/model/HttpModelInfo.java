package com.velrator.file.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Model Info
 *
 * @Data
 * lombok注解：生成get,set方法，toString
 * @NoArgsConstructor
 * lombok注解：生成无参构造函数
 * @AllArgsConstructor
 * lombok注解：生成全参构造函数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpModelInfo {
    /**
     * checkHttpModelParam reads these fields by reflection, so every declared field here must be a
     * non-blank string for the whole-object check to pass.
     */
    private String localFileName;
    private String remoteFileName;
    private String tranCode;

}
