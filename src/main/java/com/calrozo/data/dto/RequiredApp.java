package com.calrozo.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The app a preset asks for (Preset.requiredApp); none of its keys is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequiredApp {
}
